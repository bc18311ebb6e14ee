package app.obvoto.shared.screens

private object ReorderableListDefaultContentType : (Any?) -> Any? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
