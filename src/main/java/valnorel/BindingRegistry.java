/*
 * Keeps one process-wide set of NAT traversal bindings. A known host and port gets back its
 * existing binding instead of a second one. register is the path that creates bindings, and
 * updateNatType later finds a binding by its native handle and marks it active.
 */
package valnorel;

import java.util.HashSet;
import java.util.Set;

public class BindingRegistry {

    private static final BindingRegistry instance = new BindingRegistry();

    private final Set<NatTraversalBinding> registrations = new HashSet<NatTraversalBinding>();

    public static BindingRegistry getInstance() {
        return instance;
    }

    public void clear() {
        registrations.clear();
    }

    NatTraversalBinding register(NativeMediaApi nativeApi, NatTraversalBinding.Endpoint endpoint) {
        NatTraversalBinding binding = findByEndpoint(endpoint);

        if (binding == null) {
            binding = new NatTraversalBinding(nativeApi, endpoint);
            registrations.add(binding);
        }
        else {

            NatTraversalBinding.Endpoint current = binding.getEndpoint();

            // An existing binding keeps the earliest timestamp: with 200 stored, a call carrying
            // 150 replaces the endpoint, while one carrying 300 leaves it unchanged.
            if (endpoint.timestamp < current.timestamp)
                binding.setEndpoint(endpoint);
        }

        return binding;
    }

    void updateNatType(int handle, NatType natType) {
        NatTraversalBinding binding = findByHandle(handle);

        if (binding != null) {
            try {
                binding.updateNatType(natType);
            } catch (NativeException ex) { }

            // Activation happens even when the NAT type update threw, and it notifies the
            // binding's listeners.
            binding.setActive(true);
        }
    }

    private NatTraversalBinding findByEndpoint(NatTraversalBinding.Endpoint endpoint) {

        for (NatTraversalBinding binding : registrations)
            if (binding.equals(endpoint))
                return binding;

        return null;
    }

    private NatTraversalBinding findByHandle(int handle) {
        for (NatTraversalBinding binding : registrations)
            if (binding.getHandle() == handle)
                return binding;

        return null;
    }
}
