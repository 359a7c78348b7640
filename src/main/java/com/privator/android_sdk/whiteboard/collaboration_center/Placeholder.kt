/*
 * Declares an empty public class with no members.
 */
package com.privator.android_sdk.whiteboard.collaboration_center

class Placeholder
