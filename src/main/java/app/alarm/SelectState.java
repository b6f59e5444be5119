/*
 * Two-value flag marking an item as selected or not selected.
 */
package app.alarm;

public enum SelectState
{
    SELECTED,UNSELECTED;
}
