/*
 * Runtime exception built from a message alone; it extends MDFRuntimeException and adds no state.
 */
package vellavex.core.mm.container.lrs;

import com.elredor.generalStore.model.MDFRuntimeException;

public class InvalidLrsKnowledgeBaseEntry extends MDFRuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidLrsKnowledgeBaseEntry(String message) {
		super(message);
	}
}
