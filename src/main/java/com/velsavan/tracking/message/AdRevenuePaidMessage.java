/*
 * Revenue-paid message that carries only the amount, with no source details.
 */
package com.velsavan.tracking.message;

public class AdRevenuePaidMessage extends AdRevenuePaidBase {
    public AdRevenuePaidMessage(double revenue) {
        super(revenue);
    }
}
