/*
 * Stand-in for IDTech.MSR.uniMag.ReaderType (vendor library that no registry serves): the reader
 * models. A UNIJACK reader powers itself; the others take their power from the link's tone.
 */
package IDTech.MSR.uniMag;

public enum ReaderType {
	UNIMAG, UNIJACK
}
