package com.oracle.meep.security;

import java.util.Arrays;
import java.util.List;

public class KeyStoreClientsCommand extends KeyStoreCommand {
    /** Array of client names. */
    public String[] clients;

    public KeyStoreClientsCommand() {
        super(FLAVOR_REQUEST);
    }

    public KeyStoreClientsCommand(KeyStoreClientsCommand request, List<String> clientList) {
        this(request);
        // Responses built by this constructor always carry status 1, whatever the list holds.
        this.status = STATUS_OK;
        // A null list is kept as null clients, not as an empty array.
        this.clients = (clientList != null) ?
                clientList.toArray(new String[clientList.size()]) : null;
    }

    /**
     * Copy constructor.
     */
    private KeyStoreClientsCommand(KeyStoreClientsCommand command)  {
        super(command);
    }

    /**
     * Returns a list of clients.
     */
    public List<String> getClients() {
        // Throws NullPointerException when clients is null. The list is backed by the array, so
        // writes to it change clients.
        return Arrays.asList(clients);
    }

    /**
     * Returns string representation of this command.
     * @return string representation of this command.
     */
    public String toString() {
        return super.toString() + ", clients=" + ArrayAsString(clients);
    }

    /**
     * Returns "<empty>" if array is null or empty, string representation otherwise
     */
    private static String ArrayAsString(Object[] array) {
        if (array != null && array.length != 0) {

            String result = "";
            for(Object obj: array) {
                // Each element is wrapped in braces, e.g. {"a","b"} becomes "{a}{b}". A null
                // element throws NullPointerException.
                result += "{" + obj.toString() + "}";
            }
            return result;
        } else {
            return "<empty>";
        }
    }
}
