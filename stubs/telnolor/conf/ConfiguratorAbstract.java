// Stand-in for the host's configurator: the server's components by name.
package telnolor.conf;

import java.util.Map;

public abstract class ConfiguratorAbstract {

	private final Map<String, Object> components;

	protected ConfiguratorAbstract(Map<String, Object> components) {
		this.components = components;
	}

	public Object getComponent(String name) {
		return components.get(name);
	}
}
