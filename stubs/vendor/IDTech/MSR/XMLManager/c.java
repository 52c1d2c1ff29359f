/*
 * Stand-in for IDTech.MSR.XMLManager.c of the IDTech.MSR.uniMag reader SDK (vendor library that no
 * registry serves): a phone profile found by auto-config (ShuttleReader stores and reapplies it),
 * holding the same audio settings as Config.
 */
package IDTech.MSR.XMLManager;

public class c extends Config {
}
