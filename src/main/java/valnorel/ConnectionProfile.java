/*
 * Enumerates connection profiles, each fixing a protocol, transport, port and display label, and
 * each carrying a probe result and a checked flag. Because enum constants are single instances,
 * those two fields are shared by all code that uses a given constant, for the life of the process.
 */
package valnorel;

/**
 * List of possible connections profiles.
 */

public enum ConnectionProfile {
	SIP_TLS() {
		@Override public Protocol getProtocol() {return Protocol.PROTO_SIP;}
		@Override public TransportType getTransport() {return TransportType.E_TRANSPORT_TLS;}
		@Override public int getPort() {return 52;}
		// toString gives the display label, so name() is needed to get the constant's identifier.
		@Override public String toString() {return "SIP TLS";}
	},
	SIP_TCP() {
		@Override public Protocol getProtocol() {return Protocol.PROTO_SIP;}
		@Override public TransportType getTransport() {return TransportType.E_TRANSPORT_TCP;}
		@Override public int getPort() {return 52;}
		@Override public String toString() {return "SIP TCP";}
	},
	SIP_UDP() {
		@Override public Protocol getProtocol() {return Protocol.PROTO_SIP;}
		@Override public TransportType getTransport() {return TransportType.E_TRANSPORT_UDP;}
		@Override public int getPort() {return 52;}
		@Override public String toString() {return "SIP UDP";}
	},
	IAX_UPD {
		@Override public Protocol getProtocol() {return Protocol.PROTO_IAX;}
		@Override public TransportType getTransport() {return TransportType.E_TRANSPORT_UDP;}
		@Override public int getPort() {return 5;}
		@Override public String toString() {return "IAX UDP";}
	};

	private ProbeStatus testResult = ProbeStatus.UNTESTED;
	private boolean checked;

	public ProbeStatus getTestResult() {
		return this.testResult;
	}
	public void setTestResult(ProbeStatus value) {
		this.testResult = value;
	}

	/**
	 * Only sets checked and never clears it; any result other than FOUND or FOUND_RECOMMENDED
	 * leaves the flag as it was.
	 */
	public void markCheckedIfFound() {
		if (this.testResult == ProbeStatus.FOUND || this.testResult == ProbeStatus.FOUND_RECOMMENDED)
			this.checked = true;
	}
	public boolean isChecked() {
		return this.checked;
	}
	public void setChecked(boolean value) {
		this.checked = value;
	}

	public abstract Protocol getProtocol();
	public abstract TransportType getTransport();
	public abstract int getPort();

	/**
	 * Maps the TLS, TCP and UDP probe types to their SIP profiles. IAX_UPD is never returned, any
	 * other type throws, and a null type throws NullPointerException from the switch.
	 */
	public static ConnectionProfile fromProbeType(ProbeType type) throws UnknownProfileException {
		switch (type) {
			case E_PROBE_TLS:
				return SIP_TLS;
			case E_PROBE_TCP:
				return SIP_TCP;
			case E_PROBE_UDP:
				return SIP_UDP;
			default:
				throw new UnknownProfileException();
		}
	}

	/**
	 * Extends Throwable rather than Exception, so a catch of Exception does not catch it.
	 */
	public static class UnknownProfileException extends Throwable {}
}
