/*
 * Sets up Spring Security. Every request except those under /modules must be authenticated by HTTP
 * Basic; users are looked up by name through the user DAO and their passwords checked with BCrypt.
 * A custom method-security expression handler gives each @PreAuthorize evaluation an
 * ExpressionRoot, so expressions can call hasDataSourcePermission() on the logged-in User
 * alongside Spring's built-in checks.
 */
package com.serotonin.m2m2.web;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;

import com.serotonin.m2m2.db.dao.BaseDao;
import com.serotonin.m2m2.vo.User;
import com.serotonin.m2m2.vo.permission.Permissions;

/**
 * Login by HTTP Basic against the Users table; the principal is the program's User. Method security offers
 * hasDataSourcePermission() to the controllers' @PreAuthorize.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(prePostEnabled = true)
public class SecurityConfig {
    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.csrf().disable();
        // Module web files are open to anyone; everything else, the REST and DWR paths included,
        // needs a logged-in user.
        http.authorizeRequests().antMatchers("/modules/**").permitAll().anyRequest().authenticated();
        http.httpBasic();
        return http.build();
    }

    @Bean
    public UserDetailsService userDetailsService() {
        // The returned User serves directly as the UserDetails, so the principal in the security
        // context is the program's User, which hasDataSourcePermission() depends on.
        return username -> {
            User user = BaseDao.userDao.getUser(username);
            if (user == null)
                throw new UsernameNotFoundException(username);
            return user;
        };
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // Stored passwords must be BCrypt hashes for a login to succeed.
        return new BCryptPasswordEncoder();
    }

    @Bean
    public static MethodSecurityExpressionHandler methodSecurityExpressionHandler() {
        return new DefaultMethodSecurityExpressionHandler() {
            @Override
            protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication authentication,
                    MethodInvocation invocation) {
                // Copies in the collaborators the default root would get, so built-in expressions
                // such as hasRole keep working with the custom root.
                ExpressionRoot root = new ExpressionRoot(authentication);
                root.setPermissionEvaluator(getPermissionEvaluator());
                root.setTrustResolver(getTrustResolver());
                root.setRoleHierarchy(getRoleHierarchy());
                root.setThis(invocation.getThis());
                return root;
            }
        };
    }

    public static class ExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {
        private Object filterObject;
        private Object returnObject;
        private Object target;

        public ExpressionRoot(Authentication authentication) {
            super(authentication);
        }

        public boolean hasDataSourcePermission() {
            Object principal = getPrincipal();
            // A principal that is not a User, for example a plain String name, gives false instead
            // of a ClassCastException.
            return principal instanceof User && Permissions.hasDataSourcePermission((User) principal);
        }

        @Override
        public void setFilterObject(Object filterObject) {
            this.filterObject = filterObject;
        }

        @Override
        public Object getFilterObject() {
            return filterObject;
        }

        @Override
        public void setReturnObject(Object returnObject) {
            this.returnObject = returnObject;
        }

        @Override
        public Object getReturnObject() {
            return returnObject;
        }

        /**
         * Package-private; only the handler above sets the target, which is the bean whose method
         * is being invoked.
         */
        void setThis(Object target) {
            this.target = target;
        }

        @Override
        public Object getThis() {
            return target;
        }
    }
}
