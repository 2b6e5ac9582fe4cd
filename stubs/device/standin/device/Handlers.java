// Stand-in for the device's VM agent, for running the proxy without a device.
package standin.device;

/**
 * The one place that binds proxy commands to their handlers, one line per handler, e.g.
 * {@code channel.register(GetPropertyCommand.class, new SettingsHandler(device));}.
 */
final class Handlers {
    static void register(StandInDevice device, CommandChannel channel) {
        SettingsHandler settings = new SettingsHandler(Settings.of(device));
        channel.register(com.oracle.configuration.commands.GetPropertyCommand.class, settings);
        channel.register(com.oracle.configuration.commands.GetPropertiesCommand.class, settings);
        channel.register(com.oracle.configuration.commands.SetPropertyCommand.class, settings);
        channel.register(com.oracle.configuration.commands.SavePropertiesCommand.class, settings);
        channel.register(com.oracle.configuration.commands.GetAPIVersionCommand.class, settings);
        channel.register(com.oracle.configuration.commands.GetAPISettingsConstantsCommand.class, settings);
        KeyStoreHandler keys = new KeyStoreHandler(device);
        channel.register(com.oracle.meep.security.KeyStoreImportCommand.class, keys::importKey);
        channel.register(com.oracle.meep.security.KeyStoreListCommand.class, keys::list);
        channel.register(com.oracle.meep.security.KeyStoreDeleteCommand.class, keys::delete);
        channel.register(com.oracle.meep.security.KeyStoreExportCommand.class, keys::export);
        channel.register(com.oracle.meep.security.KeyStoreClientsCommand.class, keys::clients);
        channel.register(com.oracle.meep.security.BlacklistCommand.class, keys::blacklist);
        TransferHandler transfer = new TransferHandler(device);
        channel.register(com.oracle.transfer.GetTransferInitialCommand.class, transfer::initial);
        channel.register(com.oracle.transfer.ChangeWorkDirCommand.class, transfer::changeWorkDir);
        channel.register(com.oracle.transfer.ListDirCommand.class, transfer::listDir);
        channel.register(com.oracle.transfer.MakeDirCommand.class, transfer::makeDir);
        channel.register(com.oracle.transfer.DeleteDirCommand.class, transfer::deleteDir);
        channel.register(com.oracle.transfer.DeleteFileCommand.class, transfer::deleteFile);
        channel.register(com.oracle.transfer.OpenFileCommand.class, transfer::openFile);
        channel.register(com.oracle.transfer.GetFilePartCommand.class, transfer::getFilePart);
        channel.register(com.oracle.transfer.PutFilePartCommand.class, transfer::putFilePart);
        channel.register(com.oracle.transfer.CloseFileCommand.class, transfer::closeFile);
        channel.register(com.oracle.transfer.RenameFileCommand.class, transfer::renameFile);
        AmsHandler ams = new AmsHandler(device);
        channel.register(com.oracle.midp.proxy.ListCommand.class, ams);
        channel.register(com.oracle.midp.proxy.RunCommand.class, ams);
        channel.register(com.oracle.midp.proxy.StopCommand.class, ams);
        channel.register(com.oracle.midp.proxy.RemoveCommand.class, ams);
        InstallerHandler installer = new InstallerHandler(device);
        channel.register(com.sun.midp.installer.GetUsedComponentsCommand.class, installer::usedComponents);
        channel.register(com.sun.midp.midletsuite.GetMIDletDataCommand.class, installer::midletData);
        channel.register(com.sun.midp.io.j2me.storage.GetBytesAvailableForFilesCommand.class, installer::bytesAvailable);
        channel.register(com.sun.midp.midletsuite.CreateSuiteIdCommand.class, installer::createSuiteId);
        channel.register(com.sun.midp.midletsuite.CreateComponentIdCommand.class, installer::createComponentId);
        channel.register(com.sun.midp.midletsuite.FindComponentIdCommand.class, installer::findComponentId);
        channel.register(com.sun.midp.midletsuite.GetComponentInfoCommand.class, installer::componentInfo);
        channel.register(com.sun.midp.midletsuite.GetComponentPropertiesCommand.class, installer::componentProperties);
        channel.register(com.sun.midp.midletsuite.GetComponentJarEntryNamesCommand.class, installer::componentJarEntryNames);
        channel.register(com.sun.midp.midletsuite.GetSuiteComponentIdsCommand.class, installer::suiteComponentIds);
        channel.register(com.sun.midp.midletsuite.SetSuiteComponentIdsCommand.class, installer::setSuiteComponentIds);
        channel.register(com.sun.midp.installer.OTANotificationCommand.class, installer::otaNotification);
        channel.register(com.oracle.meep.security.AuthenticateApplicationCommand.class, installer::authenticate);
        channel.register(com.sun.midp.io.j2me.storage.GetTmpJarFileNameCommand.class, installer::tmpJarFileName);
        channel.register(com.sun.midp.midletsuite.StoreSuiteCommand.class, installer::storeSuite);
        channel.register(com.sun.midp.midletsuite.RemoveAllUnusedComponentsCommand.class, installer::removeAllUnused);
        channel.register(com.sun.midp.midletsuite.PerformServiceBindingCommand.class, installer::serviceBinding);
        DeviceInstaller deviceInstaller = new DeviceInstaller(device, channel);
        channel.register(com.oracle.midp.proxy.InstallCommand.class, deviceInstaller::install);
        channel.register(com.oracle.midp.proxy.HostDownloadCommand.class, deviceInstaller::hostDownloaded);
        channel.register(com.oracle.midp.proxy.DumpHeapCommand.class, DeviceControl::dumpHeap);
        channel.register(com.oracle.midp.proxy.ShutdownCommand.class, DeviceControl::shutdown);
        channel.register(com.oracle.midp.proxy.NetReconnectCommand.class, DeviceControl::netReconnect);
        channel.register(com.oracle.midp.proxy.I3TestCommand.class, new I3TestHandler());
        device.listen(com.oracle.vmagent.proxy.Channel.CHANNEL_RESOURCE_MANAGER, new ResourceInfo(device));
        device.onLine("net", new NetMonitor(channel)::open);
    }
}
