/*
 * A data-free ApiResult; one shared object stands for every such answer.
 */
package api

object CollectResponse : ApiResult()
