/*
 * Lists the comparison operators for segmentation rules, each tied to a numeric databaseValue from
 * 1 to 8, which SegmentationProperty.create matches against.
 */
package com.calravik.retail.android.model;

public enum SegmentationOperator {

  EQ_SEGMENTATION_OPERATOR(1), // ==
  NE_SEGMENTATION_OPERATOR(2), // !=
  CONTAINS_SEGMENTATION_OPERATOR(3), // contains
  N_CONTAINS_SEGMENTATION_OPERATOR(4), // !contains
  GT_SEGMENTATION_OPERATOR(5), // >
  GE_SEGMENTATION_OPERATOR(6), // >=
  LT_SEGMENTATION_OPERATOR(7), // <
  LE_SEGMENTATION_OPERATOR(8); // <=

  public final int databaseValue;

  SegmentationOperator(final int i) {
    this.databaseValue = i;
  }

  @Override
  public String toString() {
    // Shows only the numeric value, for example databaseValue=3 for contains, not the constant's
    // name.
    return "SegmentationOperator{" +
            "databaseValue=" + databaseValue +
            '}';
  }

}
