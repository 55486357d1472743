/*
 * Shows the logged-on user in a bordered label, green with the user's name after a logon and red
 * with fixed text after a logoff, switched by a listener that is registered with the machine
 * service when the toolbar is injected.
 */
package com.pelladex.machine.toolbars;

import com.pelladex.machine.services.ILogonListener;
import com.pelladex.machine.services.IMachineService;
import com.pelladex.machine.services.LogonEvent;

import jakarta.annotation.PostConstruct;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class UserToolbar {

    public static final String DISCONNECTED_TEXT = "Disconnesso            ";
    
    @PostConstruct
    void postConstruct(Composite parent, IMachineService machineService) {
        Label user = new Label(parent, SWT.BORDER);
        user.setSize(300, SWT.DEFAULT);
        // Start in the disconnected state so the label has text and colour before any logon event
        // arrives.
        disconnect(user);
        machineService.addLogonListener(new ILogonListener() {
            @Override
            public void logon(LogonEvent evt) {
                connect(user, evt.getUserName());
            }
            @Override
            public void logoff(LogonEvent evt) {
                disconnect(user);
            }
        });
    }

    private void connect(Label user, String userName) {
        user.setText(userName);
        user.setToolTipText(userName);
        user.setBackground(user.getDisplay().getSystemColor(SWT.COLOR_GREEN));
    }
    
    private void disconnect(Label user) {
        user.setText(DISCONNECTED_TEXT);
        // The empty tooltip clears the user name that connect left there.
        user.setToolTipText("");
        user.setBackground(user.getDisplay().getSystemColor(SWT.COLOR_RED));
    }
}
