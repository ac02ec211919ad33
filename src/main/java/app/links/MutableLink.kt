/*
 * Extends LinkInfo with setters for single and bulk query parameters.
 */
package app.links

interface MutableLink: LinkInfo {

    fun setParam(key: String, value: String?)

    fun setParams(params: Map<String, List<String>>?)
}
