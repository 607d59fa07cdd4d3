/*
 * Stand-in: the area units that the dialog_choose_unit branch of CalcDialogFragment hands to its
 * OnUnitSelectedListener. No served package provides geo.Datum; this holds just the constants used.
 */
package geo;

public enum Datum {
    SQUARE_FEET, ACRES, HECTARES, SQUARE_YARDS, ARPENT, QUARTER_ACRES, SQUARE_MILES, TOWNSHIP, SECTION,
    QUARTER_SECTION, QUARTER_QUARTER_SECTION
}
