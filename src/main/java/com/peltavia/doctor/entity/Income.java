/*
 * Income entry; amount is in hundredths, so 1234 formats as "12.34"; type 1 is clinic income, any
 * other value Q&A income.
 */
package com.peltavia.doctor.entity;

public class Income {
	public long time;
	public int type;
	public int amount;
	
	public String getType(){
		return type == 1 ? "诊所收入" : "问答收入";
	}
	
	public String getAmount(){
		return String.format("%.2f", (float)amount/100);
	}
}
