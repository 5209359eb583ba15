/*
 * Function object that maps every item to a null key.
 */
package com.quatatro.ptt.ui.screens

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
