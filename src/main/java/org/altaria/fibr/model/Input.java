/*
 * Describes one input item with its price and stock, and records how much of it was requested.
 * Implementing Serializable lets an instance travel as a Bundle or Intent extra. Every field is a
 * primitive or a String.
 */
package org.altaria.fibr.model;

import java.io.Serializable;

public class Input implements Serializable {
    int id;
    int inputId;
    String name;
    /**
     * price is a double stored exactly as given, with no rounding here.
     */
    double price;
    String image;
    int inputCategoryId;
    int currentStock;
    int totalStock;
    /**
     * quantityRequested is 0 until setQuantityRequested runs.
     */
    int quantityRequested;

    public Input() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getInputId() {
        return inputId;
    }

    public void setInputId(int inputId) {
        this.inputId = inputId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setInputCategoryId(int inputCategoryId) {
        this.inputCategoryId = inputCategoryId;
    }

    public int getCurrentStock() {
        return currentStock;
    }

    public void setCurrentStock(int currentStock) {
        this.currentStock = currentStock;
    }

    public void setTotalStock(int totalStock) {
        this.totalStock = totalStock;
    }

    public int getQuantityRequested() {
        return quantityRequested;
    }

    /**
     * Always keeps the quantity, and reports whether the current stock covers it.
     */
    public boolean setQuantityRequested(int quantityRequested) {
        // Example: with currentStock 5, a request of 7 is stored and returns false, while a
        // request of 5 returns true because the test is <=.
        this.quantityRequested = quantityRequested;
        return quantityRequested <= currentStock;
    }
}
