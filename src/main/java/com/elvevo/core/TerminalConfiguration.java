/*
 * Holds the terminal configuration from the server as six parts: applications, CA certificates,
 * currencies, EMV tags, taxes and tips, each a nested wrapper around one list. calcHash on the
 * outer class appends each part, and each wrapper's own calcHash appends its list before deferring
 * to its parent. Nested getters create an empty list on first access. Terminal reads the
 * currencies, taxes and tips when SETTINGS_RETRIEVED arrives.
 */
package com.elvevo.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representation of the terminal configuration
 */
class TerminalConfiguration extends ProtectedMethod {
    /**
     * Fields are filled from the server response. The marked fields are the runtime-populated
     * parts of the configuration.
     */
    @RuntimeMarker protected Applications applications;
    @RuntimeMarker protected CaCertificates caCertificates;
    @RuntimeMarker protected Currencies currencies;
    @RuntimeMarker protected EmvTags emvTags;
    @RuntimeMarker protected TerminalTaxes terminalTaxes;
    @RuntimeMarker protected TerminalTips terminalTips;

    /**
     * The no-argument form leaves all six parts null until they are filled in; the other form
     * passes the secret to the ProtectedMethod constructor.
     */
    public TerminalConfiguration() { }

    public TerminalConfiguration(String secret) {
        super(secret);
    }

    @Override
    public String calcHash() {
        // All six parts are appended first, in this fixed order, and super.calcHash runs last.
        appendObjectToHash(applications);
        appendObjectToHash(caCertificates);
        appendObjectToHash(currencies);
        appendObjectToHash(emvTags);
        appendObjectToHash(terminalTaxes);
        appendObjectToHash(terminalTips);
        return super.calcHash();
    }

    /**
     * Getter for the Currencies list
     * @return Currencies
     */
    public Currencies getCurrencies() {
        // These three outer getters return the field as is, with no lazy creation, so a missing
        // part comes back null; Terminal.handle then throws when it calls getCurrency on it.
        return currencies;
    }

    /**
     * Getter for the TerminalTaxes list
     * @return TerminalTaxes
     */
    public TerminalTaxes getTerminalTaxes() {
        return terminalTaxes;
    }

    /**
     * Getter for the TerminalTips list
     * @return TerminalTips
     */
    public TerminalTips getTerminalTips() {
        return terminalTips;
    }

    public static class Applications extends JsonRecord {
        protected SerializableList<Application> application;

        @Override
        public String calcHash() {
            // The raw field is passed, not the getter's result, so a list that was never set or
            // read reaches appendArrayToHash as null.
            appendArrayToHash(application);
            return super.calcHash();
        }

        public SerializableList<Application> getApplication() {
            // The getter creates the list on first access, so callers never receive null.
            if (this.application == null) {
                this.application = new SerializableList<Application>();
            }
            return this.application;
        }

    }

    public static class CaCertificates extends JsonRecord {
        protected SerializableList<CaCertificate> caCertificate;

        @Override
        public String calcHash() {
            appendArrayToHash(caCertificate);
            return super.calcHash();
        }

        public SerializableList<CaCertificate> getCaCertificate() {
            if (this.caCertificate == null) {
                this.caCertificate = new SerializableList<CaCertificate>();
            }
            return this.caCertificate;
        }
    }

    /**
     * Class representation of the terminal setting currencies type.
     */
    public static class Currencies extends JsonRecord {
        /**
         * A plain List rather than a SerializableList, so its entries are appended one at a time
         * with appendObjectToHash instead of appendArrayToHash.
         */
        protected List<Currency> currency;

        @Override
        public String calcHash() {
            // Unlike the other lists, this loop throws on a null currency list, because calcHash
            // reads the field directly instead of using the getter.
            for (Currency cent : currency) {
                appendObjectToHash(cent);
            }
            return super.calcHash();
        }

        public List<Currency> getCurrency() {
            if (this.currency == null) {
                // Lazily created like the other lists; once created, the field is no longer null,
                // so a later calcHash loops over the empty list instead of throwing.
                this.currency = new ArrayList<Currency>();
            }
            return this.currency;
        }

    }

    public static class EmvTags extends JsonRecord {
        protected SerializableList<EmvTag> emvTag;

        @Override
        public String calcHash() {
            appendArrayToHash(emvTag);
            return super.calcHash();
        }

        public SerializableList<EmvTag> getEmvTag() {
            if (this.emvTag == null) {
                this.emvTag = new SerializableList<EmvTag>();
            }
            return this.emvTag;
        }

    }

    public static class TerminalTaxes extends JsonRecord {
        /**
         * Among the nested wrappers, only the tax and tip lists carry the runtime marker.
         */
        @RuntimeMarker protected SerializableList<TerminalTax> terminalTax;

        @Override
        public String calcHash() {
            appendArrayToHash(terminalTax);
            return super.calcHash();
        }

        public SerializableList<TerminalTax> getTerminalTax() {
            if (this.terminalTax == null) {
                this.terminalTax = new SerializableList<TerminalTax>();
            }
            return this.terminalTax;
        }
    }

    public static class TerminalTips extends JsonRecord {
        /**
         * Mirrors the tax wrapper; the marker, hashing and lazy getter follow the same pattern.
         */
        @RuntimeMarker protected SerializableList<TerminalTip> terminalTip;

        @Override
        public String calcHash() {
            appendArrayToHash(terminalTip);
            return super.calcHash();
        }

        public SerializableList<TerminalTip> getTerminalTip() {
            if (this.terminalTip == null) {
                this.terminalTip = new SerializableList<TerminalTip>();
            }
            return this.terminalTip;
        }

    }
}
