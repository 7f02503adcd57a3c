/*
 * Lambda-friendly action that takes no arguments and returns nothing.
 */
package com.syvilix.generalutils;

@FunctionalInterface
public interface Function
{
    void call();
}
