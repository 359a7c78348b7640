package com.privator.android_sdk.whiteboard.collaboration_center.logging

import com.zhihu.matisse.engine.ImageEngine

/**
 * The image loader of the whiteboard's media picker
 */
internal class PickerImageEngine : ImageEngine
