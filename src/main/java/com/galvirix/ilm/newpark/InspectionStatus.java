/*
 * Outcome of an inspection: either complete or failed.
 */
package com.galvirix.ilm.newpark;

public enum InspectionStatus {
    INSPECTION_COMPLETE,
    INSPECTION_FAILED
}
