// Stand-in for the EaseMob chat SDK (not the real SDK): the intent a chat notification opens.
package com.easemob.chat;

import android.content.Intent;

public interface OnNotificationClickListener {
	Intent onNotificationClick(EMMessage message);
}
