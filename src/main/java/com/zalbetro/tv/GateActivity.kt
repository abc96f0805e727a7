/*
 * Declares a MainActivity subclass that adds no members of its own.
 */
package com.zalbetro.tv

class GateActivity : MainActivity()
