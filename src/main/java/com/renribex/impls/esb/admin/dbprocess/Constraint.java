package com.renribex.impls.esb.admin.dbprocess;

/**
 * One database constraint (CONSTRAINT_NAME, CONSTRAINT_TYPE, TABLE_NAME, R_CONSTRAINT_NAME), the
 * value type of the map OrclConstraintsImpl loads.
 */
public class Constraint {
}
