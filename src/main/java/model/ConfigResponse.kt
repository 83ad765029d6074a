/*
 * An empty JSON map type that holds the remote config response keys.
 */
package model

class ConfigResponse : JsonMap()
