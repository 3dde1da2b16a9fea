// Stand-in for the Supersonic mediation SDK's Placement (plain replacement: the real SDK can't be had here).
package com.supersonic.mediationsdk.model;

public class Placement {
}
