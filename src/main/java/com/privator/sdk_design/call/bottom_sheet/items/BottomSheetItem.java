/*
 * An empty public class with no fields, constructors or methods.
 */
package com.privator.sdk_design.call.bottom_sheet.items;

public class BottomSheetItem {
}
