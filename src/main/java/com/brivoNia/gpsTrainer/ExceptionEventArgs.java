/*
 * Empty class with no members, so instances carry no event data.
 */
package com.brivoNia.gpsTrainer;

public class ExceptionEventArgs {
}
