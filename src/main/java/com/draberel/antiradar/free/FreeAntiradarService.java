/*
 * Variant service that inherits all behavior from AntiradarService, adding nothing.
 */
package com.draberel.antiradar.free;

import com.draberel.antiradarbasemodule.logic.AntiradarService;

public class FreeAntiradarService extends AntiradarService {
}
