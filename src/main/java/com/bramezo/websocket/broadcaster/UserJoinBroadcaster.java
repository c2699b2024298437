/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package com.bramezo.websocket.broadcaster;

public class UserJoinBroadcaster {

}
