/*
 * Free-build service that adds nothing to AntiradarService; Config.getServiceClass finds it by
 * name.
 */
package com.draberel.antiradar;

import com.draberel.antiradar.logic.system.AntiradarService;

public class FreeAntiradarService extends AntiradarService {

}
