// Stand-in for the BasisPay payment gateway SDK: the payment's parameters (plain fields).
package com.basispaypg;

public class BasisPayPaymentParams {
    private String apiKey;
    private String address;
    private String city;
    private String country;
    private String customerEmail;
    private String customerMobile;
    private String customerName;
    private String orderReference;
    private String postalCode;
    private String region;
    private String secureHash;
    private String deliveryAddress;
    private String deliveryCustomerName;
    private String deliveryCustomerMobile;
    private String deliveryPostalCode;
    private String deliveryCity;
    private String deliveryRegion;
    private String deliveryCountry;
    private String paymentMethod;
    private String paymentMode;

    public String getOrderReference() {
        return orderReference;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setOrderReference(String orderReference) {
        this.orderReference = orderReference;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setSecureHash(String secureHash) {
        this.secureHash = secureHash;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public void setDeliveryCustomerName(String deliveryCustomerName) {
        this.deliveryCustomerName = deliveryCustomerName;
    }

    public void setDeliveryCustomerMobile(String deliveryCustomerMobile) {
        this.deliveryCustomerMobile = deliveryCustomerMobile;
    }

    public void setDeliveryPostalCode(String deliveryPostalCode) {
        this.deliveryPostalCode = deliveryPostalCode;
    }

    public void setDeliveryCity(String deliveryCity) {
        this.deliveryCity = deliveryCity;
    }

    public void setDeliveryRegion(String deliveryRegion) {
        this.deliveryRegion = deliveryRegion;
    }

    public void setDeliveryCountry(String deliveryCountry) {
        this.deliveryCountry = deliveryCountry;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setPaymentMode(String paymentMode) {
        this.paymentMode = paymentMode;
    }
}
