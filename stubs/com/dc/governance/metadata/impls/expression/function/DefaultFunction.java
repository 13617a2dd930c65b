/*
 * Stand-in for the metadata governance library (com.dc.governance), which no registry serves:
 * the class behind the "default" namespace of metadata expressions. No expression of this
 * program calls a function of it, so it holds none.
 */
package com.dc.governance.metadata.impls.expression.function;

public class DefaultFunction {
}
