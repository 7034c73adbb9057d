/*
 * Immutable holder of a product's id, description and price, all strings. IabHelper fills them
 * from the server's item list, where a missing field arrives as an empty string.
 */
package com.mellator.safeture.billing;

/**
 * An item that can be bought, as the server lists it.
 */
public class SafetureProduct {

    private final String productId;
    private final String description;
    private final String price;

    public SafetureProduct(String productId, String description, String price) {
        this.productId = productId;
        this.description = description;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
