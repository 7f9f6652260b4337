/*
 * getValue gives the number that is written in place of the constant's name.
 */
package app.json;

/**
 * An enum that is written as its number.
 */
public interface IntEnum {
    int getValue();
}
