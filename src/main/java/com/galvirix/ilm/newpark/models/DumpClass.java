package com.galvirix.ilm.newpark.models;

/**
 * The single child row of an expandable ShipmentStop; it carries no data.
 */
public class DumpClass {

    public DumpClass() {
    }
}
