package org.litepal;

import android.app.Application;

/**
 * Stand-in for the LitePal ORM library's LitePalApplication (not served by a package registry):
 * the Application base class that the finance framework's FinanceApplication extends. LitePal
 * itself is never called, so this is a plain Application.
 */
public class LitePalApplication extends Application {
}
