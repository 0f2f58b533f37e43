/*
 * Pairs an account id with an integer balance, set once through private setters in the constructor
 * and read-only from outside.
 */
package com.evvorix.loyaltyapp.person.model;

public class SavingsAccountModel {
    private String mId;
    private int mBalance;

    public SavingsAccountModel(String id, int balance) {
        setId(id);
        setBalance(balance);
    }

    public String getId() {
        return mId;
    }

    private void setId(String mId) {
        this.mId = mId;
    }

    public int getBalance() {
        return mBalance;
    }

    /**
     * Treats the balance as hundredths, so 1250 becomes 12.5f.
     */
    public float getTwoDigitsBalance() {
        return getBalance() * 0.01f;
    }

    private void setBalance(int mBalance) {
        this.mBalance = mBalance;
    }
}
