/*
 * Empty final class with no members; it holds no state or behavior.
 */
package com.quatatro.ptt;

public final class PttApplication_ComponentTreeDeps {
}
