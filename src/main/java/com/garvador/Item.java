/*
 * Holds one named amount tied to an account, keeping both expense and income figures; the
 * constructor fixes value to income when isIncome is true and to expense otherwise, and that value
 * is what toString prints and what the item comparators sort on.
 */
package com.garvador;

public class Item {
    private String name;
    private double expense;
    private double income;
    private  double value;
    private String account;

    public Item(String account, String name, double expense, double income,boolean isIncome ) {
        this.name =name;
        this.expense =expense;
        this.income= income;
        this.account=account;
        value = expense;
        if(isIncome){
            value = income;
        }

    }

   public String getAccount(){
        return account;
   }
    public String getName() {
        return name;
    }

    public double getExpense() {
        return expense;
    }
    public double getIncome() {
        return income;
    }
    public double getValue() {
        return value;
    }
    @Override
    public String toString() {
        return "name="+name +"; " +
                "value="+value;
    }

}
