/*
 * Adds nothing of its own and inherits all behaviour from UnityPlayerNativeActivity.
 */
package com.galdano.rawhand.earthkeeper;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{

}
