// Stand-in for the EaseMob chat SDK (not the real SDK): thrown for a missing or wrong attribute.
package com.easemob.exceptions;

public class EaseMobException extends Exception {
	public EaseMobException(String message) {
		super(message);
	}
}
