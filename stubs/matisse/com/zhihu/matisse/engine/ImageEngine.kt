/*
 * Stand-in for Matisse (image picker library, not served by any registry): the loader of the picker's images. The
 * stand-in picks through the system's document picker, which loads its own images, so no member is called.
 */
package com.zhihu.matisse.engine

interface ImageEngine
