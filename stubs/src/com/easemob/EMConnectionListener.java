// Stand-in for the EaseMob chat SDK (not the real SDK): hears the chat connection come and go.
package com.easemob;

public interface EMConnectionListener {
	void onConnected();

	void onDisconnected(int error);
}
