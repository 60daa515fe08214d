/*
 * Declares an empty utility class with no fields or methods.
 */
package com.peltavia.doctor.util;

public class ChatMessagesUtil {
}
