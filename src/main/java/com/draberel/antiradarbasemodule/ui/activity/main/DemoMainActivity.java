/*
 * Subclasses the main activity, changing only isDemo() to report true.
 */
package com.draberel.antiradarbasemodule.ui.activity.main;

public class DemoMainActivity extends MainActivity
{
    @Override
    public boolean isDemo()
    {
        return true;
    }
}
