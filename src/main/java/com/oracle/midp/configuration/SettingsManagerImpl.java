package com.oracle.midp.configuration;

import com.oracle.configuration.PropertiesDump;
import com.oracle.configuration.Property;
import com.oracle.configuration.PropertyImpl;
import com.oracle.configuration.PropertyType;
import com.oracle.configuration.SettingsManager;
import com.oracle.configuration.commands.GetPropertiesCommand;
import com.oracle.configuration.commands.GetPropertyCommand;
import com.oracle.configuration.commands.SavePropertiesCommand;
import com.oracle.configuration.commands.SetPropertyCommand;
import com.oracle.midp.proxy.ProxyCommand;
import com.oracle.midp.swm.ResponseWaiter;
import com.oracle.vmagent.proxy.ProxyCommandRouter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to access to the settings storage through GetPropertyCommand,
 * SetPropertyCommand.
 */
public class SettingsManagerImpl implements SettingsManager {

    /**
     * Every request goes through this router, and each public method blocks until the device
     * answers.
     */
    private ProxyCommandRouter router;

    public SettingsManagerImpl(ProxyCommandRouter router) {
        this.router = router;
    }

    /**
     * Retrieves a list of all properties.
     * 
     * @return a list of properties keys
     * @throws IOException
     *             if io error occured
     */
    @Override
    public List<String> getIniPropertiesList() throws IOException {
        GetPropertiesCommand cmd = new GetPropertiesCommand(false);
        ResponseWaiter waiter = new ResponseWaiter();
        // A command the router does not send gives an empty list rather than an error. Likewise, a
        // missing response or a null list also gives an empty list, so this method never returns
        // null.
        if (!router.sendCommand(cmd, waiter)) {
            return new ArrayList<String>();
        }
        ProxyCommand result = waiter.waitForResponse();
        // Unlike the other requests, this response's status is not checked here.
        List<String> list = (result != null) ? ((GetPropertiesCommand) result).getList() : null;
        return (list == null) ? new ArrayList<String>() : list;
    }

    /**
     * Retrieves a property as string by the specified key.
     * 
     * @param key
     *            - the name of the property string
     * @return the value of the setting with the specified key
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public String getStringProperty(String key) throws IllegalArgumentException, IOException {
        // Only a property whose reported type code is 1 is accepted here. A null value is returned
        // as an empty string.
        Property p = getProperty(key, Property.STRING_TYPE);
        return (p.getValue() == null) ? "" : p.getValue();
    }

    /**
     * Assigns a new value to a string property.
     * 
     * @param key
     *            - the name of the property string
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public void setStringProperty(String key, String value) throws IllegalArgumentException, IOException {
        setProperty(key, value);
    }

    /**
     * Retrieves a property as int by the specified key.
     * 
     * @param key
     *            - the name of the property string
     * @return the value of the property with the specified key, or null if not
     *         initialized
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public Integer getIntProperty(String key) throws IllegalArgumentException, IOException {
        Property p = getProperty(key, Property.INT_TYPE);
        // An unset property yields null before any parsing is tried.
        if (!p.isSet()) {
            return null;
        }
        try {
            return Integer.valueOf(p.getValue());
        } catch (NumberFormatException e) {
            // A stored value that is not a decimal int, such as "abc", becomes an
            // IllegalArgumentException with the parse error as its cause.
            throw new IllegalArgumentException("Unable to read " + key + " property value.", e);
        }
    }

    /**
     * Assigns a new value to a int property.
     * 
     * @param key
     *            - the name of the property string
     * @param value
     *            - value to set
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public void setIntProperty(String key, int value) throws IllegalArgumentException, IOException {
        // The value is sent as decimal text, so -5 becomes "-5". Any type mismatch is detected
        // only through the device's response status.
        setProperty(key, String.valueOf(value));
    }

    /**
     * Retrieves a property as bool by the specified key.
     * 
     * @param key
     *            - the name of the property string
     * @return the value of the property with the specified key, or null if not
     *         initialized
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public Boolean getBoolProperty(String key) throws IllegalArgumentException, IOException {
        Property p = getProperty(key, Property.BOOL_TYPE);
        if (!p.isSet()) {
            return null;
        }
        // Boolean.valueOf gives true only for "true" in any case, and every other stored text
        // reads as false.
        return Boolean.valueOf(p.getValue());
    }

    /**
     * Assigns a new boolean value to a property.
     * 
     * @param key
     *            - the name of the property string
     * @param value
     *            - value to set
     * @throws IllegalArgumentException
     *             if property is wrong type for operation;
     * @throws IOException
     *             if io error occured
     */
    @Override
    public void setBoolProperty(String key, boolean value) throws IllegalArgumentException, IOException {
        setProperty(key, String.valueOf(value));
    }

    /**
     * Gets the type of the setting with the specified key.
     * 
     * @param key
     *            - the name of the property.
     * @return the type of the property with the specified key
     * @throws IllegalArgumentException
     *             if property name is invalid
     * @throws IOException
     *             if io error occurred
     */
    @Override
    public PropertyType getPropertyType(String key) throws IllegalArgumentException, IOException {
        // This passes no type code, so a property of any type is accepted.
        return PropertyImpl.getPropertyType(getProperty(key).getType());
    }

    /**
     * Checks if the setting is read-only.
     * 
     * @param key
     *            - the key of the setting
     * @return true if the setting is read-only
     * @throws IllegalArgumentException
     *             if property is invalid
     * @throws IOException
     *             if io error occured
     */
    @Override
    public boolean isPropertyReadonly(String key) throws IllegalArgumentException, IOException {
        return getProperty(key).isReadonly();
    }

    @Override
    public PropertiesDump getPropertiesDump() throws IOException {
        GetPropertiesCommand cmd = (GetPropertiesCommand) sendRequestAndWaitForResponse(new GetPropertiesCommand(true));
        if (cmd != null) {
            return new PropertiesDump(cmd.propertyArray, cmd.typeArray, cmd.valueArray, cmd.changedValueArray,
                    cmd.readonlyArray);
        } else {
            // UnknownError is an Error, not an IOException, so callers catching IOException will
            // not handle an unsent or unanswered request.
            throw new UnknownError();
        }
    }

    @Override
    public void saveProperties() throws IOException {
        sendRequestAndWaitForResponse(new SavePropertiesCommand());
    }

    @Override
    public Property getProperty(String key) throws IllegalArgumentException, IOException {
        // -1 accepts a property of any type
        return getProperty(key, -1);
    }

    @Override
    public void setProperty(String key, String value) throws IllegalArgumentException, IOException {
        // A non-1 status has already been turned into an IllegalArgumentException inside
        // sendRequestAndWaitForResponse.
        ProxyCommand res = sendRequestAndWaitForResponse(new SetPropertyCommand(key, value));
        if (res == null) {
            throw new UnknownError();
        }
        if (res != null && res.status != ProxyCommand.STATUS_OK) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Returns null when the router does not send the command or the waiter returns nothing. Any
     * response whose status is not 1 throws IllegalArgumentException.
     */
    private ProxyCommand sendRequestAndWaitForResponse(ProxyCommand command) throws IOException {
        ProxyCommand res = null;
        ResponseWaiter waiter = new ResponseWaiter();
        if (router.sendCommand(command, waiter)) {
            res = waiter.waitForResponse();
            if (res != null && res.status != ProxyCommand.STATUS_OK) {
                throw new IllegalArgumentException();
            }
        }
        return res;
    }

    private Property getProperty(String name, int type) throws IllegalArgumentException, IOException {
        ProxyCommand res = sendRequestAndWaitForResponse(new GetPropertyCommand(name));

        if (res == null) {
            throw new UnknownError();
        }
        if (res != null && res.status != ProxyCommand.STATUS_OK) {
            throw new IllegalArgumentException();
        }
        GetPropertyCommand cmd = (GetPropertyCommand) res;

        // A type of -1 skips the type check. Any other value must match the type code the device
        // reports.
        if (type != -1 && type != cmd.type) {
            throw new IllegalArgumentException("Wrong property type.");
        }

        // The cast relies on the waiter returning the same GetPropertyCommand type that was sent.
        return new PropertyImpl(cmd.name, cmd.value, cmd.changedValue, cmd.type, cmd.readonly, cmd.isSet);
    }

}
