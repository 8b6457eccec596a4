/*
 * Holds a user's account fields and presents them to Spring Security as UserDetails. Only the
 * admin and disabled flags affect authentication: admin chooses the single granted role, disabled
 * makes the account not enabled, and expiry and locking are never reported. The edit publisher is
 * transient, so it does not survive serialization of the user.
 */
package com.serotonin.m2m2.vo;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import com.serotonin.m2m2.vo.publish.PublisherVO;

/**
 * A user of the program, and the principal of a logged-in web session.
 */
public class User implements UserDetails, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * -1 until setId assigns a stored id.
     */
    private int id = -1;
    private String username;
    private String password;
    private String email;
    private boolean admin;
    private boolean disabled;
    /**
     * Comma-separated permission groups.
     */
    private String permissions = "";
    /**
     * The publisher the user's edit page works on.
     */
    private transient PublisherVO<?> editPublisher;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public PublisherVO<?> getEditPublisher() {
        return editPublisher;
    }

    public void setEditPublisher(PublisherVO<?> editPublisher) {
        this.editPublisher = editPublisher;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Exactly one authority: "ROLE_ADMIN" for admins and "ROLE_USER" for everyone else; the
        // permissions string plays no part.
        return Collections.singletonList(new SimpleGrantedAuthority(admin ? "ROLE_ADMIN" : "ROLE_USER"));
    }

    @Override
    public boolean isAccountNonExpired() {
        // Always true, as are the lock and credential checks below, so Spring never rejects this
        // user as expired, locked or with expired credentials.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // Inverts disabled, so setDisabled(true) is what makes Spring refuse the login.
        return !disabled;
    }

    @Override
    public String toString() {
        // The username alone, which is null until setUsername is called.
        return username;
    }
}
