/*
 * Declares an empty package-private class with no fields or methods.
 */
package evnotor.Gen1;

class TempConf {
}
