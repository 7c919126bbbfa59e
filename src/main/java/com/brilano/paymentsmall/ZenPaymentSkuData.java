/*
 * Holds one store product's display data as strings, set once in the constructor and read through
 * getters. The manager puts each field into the product JSON it sends to native code.
 */
package com.brilano.paymentsmall;

public class ZenPaymentSkuData 
{
    protected String m_price;
    protected String m_product_id;
    protected String m_title;
    protected String m_introductoryPrice;
    protected String m_description;
    
    /**
     * Argument order differs from field order: price comes third, after title.
     */
    public ZenPaymentSkuData(String product_id, String title, String price, String introductoryPrice, String description) {
        m_price = price;
        m_product_id = product_id;
        m_description = description;
        m_title =  title;
        m_introductoryPrice = introductoryPrice;
    }
    
    public String getProductId()        { return m_product_id; }
    public String getPrice()            { return m_price; }
    public String getIntroductoryPrice(){ return m_introductoryPrice; }
    public String getTitle()            { return m_title; }
    public String getDescription()      { return m_description; }
}
