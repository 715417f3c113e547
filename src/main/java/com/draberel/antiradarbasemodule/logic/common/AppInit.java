package com.draberel.antiradarbasemodule.logic.common;

/**
 * Has no members, so creating an instance has no effect.
 */
public class AppInit
{
}
