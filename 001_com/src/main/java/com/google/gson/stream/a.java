/*
 * Lets code outside this package make a reader that is about to return an object member name
 * return it as a value instead. A JsonTreeReader does this itself. Any other reader has its
 * pending token code rewritten in place.
 */
package com.google.gson.stream;

import com.google.gson.internal.JsonReaderInternalAccess;
import com.google.gson.internal.bind.JsonTreeReader;

import java.io.IOException;

final class a extends JsonReaderInternalAccess {
	a() {
	}

	@Override
	public void promoteNameToValue(JsonReader reader) throws IOException {
		if (reader instanceof JsonTreeReader) {
			((JsonTreeReader) reader).promoteNameToValue();
		} else {
			int peeked = reader.peeked;
			// Zero means nothing has been peeked yet, so doPeek fills the token first.
			if (peeked == 0) {
				peeked = reader.doPeek();
			}

			// Turn the pending name token into the matching value token
			if (peeked == 13) {
				reader.peeked = 9;
			} else if (peeked == 12) {
				reader.peeked = 8;
			} else {
				// Any other pending token is not a name, so the call fails and reports the
				// reader's position.
				if (peeked != 14) {
					throw new IllegalStateException("Expected a name but was "
							+ reader.peek() + " " + " at line "
							+ reader.f() + " column "
							+ reader.g());
				}

				reader.peeked = 10;
			}

		}
	}
}
