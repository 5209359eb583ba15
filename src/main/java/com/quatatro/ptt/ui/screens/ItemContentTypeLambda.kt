package com.quatatro.ptt.ui.screens

/**
 * Same index adaptation as the key lambda; a null content type is allowed.
 */
internal fun itemContentTypeLambda(
    contentType: (Any) -> Any?,
    items: List<Any>,
): ((Int) -> Any?) = { contentType(items[it]) }
