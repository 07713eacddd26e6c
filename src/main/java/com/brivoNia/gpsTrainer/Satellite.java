/*
 * Declares an empty type with no fields or methods.
 */
package com.brivoNia.gpsTrainer;

public class Satellite {
}
