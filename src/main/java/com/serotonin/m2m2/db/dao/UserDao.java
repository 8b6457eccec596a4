/*
 * Reads and writes rows of the Users table as User objects, and hashes plain passwords with BCrypt
 * before they are stored. Every read query starts from the shared SELECT. USER_RM relies on its
 * column order when it copies columns 1 to 7 into a User. saveUser chooses insert or update by the
 * user's id. The boolean flags go through boolToChar on write and charToBool on read, so both
 * sides use the same stored form.
 */
package com.serotonin.m2m2.db.dao;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import com.serotonin.m2m2.vo.User;

/**
 * Users; their passwords are stored as BCrypt hashes.
 */
public class UserDao extends BaseDao {
    /**
     * USER_RM reads columns by index in this order, so adding or moving a column means changing
     * both.
     */
    private static final String SELECT = "SELECT id, username, password, email, admin, disabled, permissions FROM Users ";
    /**
     * A password that already has this hash shape matches and is kept as it is, so saving a loaded
     * user does not hash its hash again.
     */
    private static final Pattern BCRYPT = Pattern.compile("\\$2[aby]?\\$\\d\\d\\$[./0-9A-Za-z]{53}");
    private final BCryptPasswordEncoder encoder = new BCryptPasswordEncoder();

    UserDao() {
    }

    public User getUser(String username) {
        return queryForObject(SELECT + "WHERE username=?", new Object[] { username }, USER_RM, null);
    }

    public User getUser(int id) {
        return queryForObject(SELECT + "WHERE id=?", new Object[] { id }, USER_RM, null);
    }

    public List<User> getUsers() {
        return query(SELECT + "ORDER BY username", USER_RM);
    }

    /**
     * @return the ids of the users that are not disabled
     */
    public List<Integer> getActiveUserIds() {
        // Disabled is compared in the same char form that USER_RM turns back into a boolean.
        return ejt.queryForList("SELECT id FROM Users WHERE disabled=?", Integer.class, boolToChar(false));
    }

    final RowMapper<User> USER_RM = (rs, rowNum) -> {
        User u = new User();
        u.setId(rs.getInt(1));
        u.setUsername(rs.getString(2));
        u.setPassword(rs.getString(3));
        u.setEmail(rs.getString(4));
        u.setAdmin(charToBool(rs.getString(5)));
        u.setDisabled(charToBool(rs.getString(6)));
        u.setPermissions(rs.getString(7));
        return u;
    };

    /**
     * Inserts the user (id -1) or updates it; a password that is not a BCrypt hash yet is hashed first.
     */
    public void saveUser(User user) {
        // Hashing happens before values is built, so the hash is what gets stored; the User passed
        // in is also changed to hold it.
        if (!BCRYPT.matcher(user.getPassword()).matches())
            user.setPassword(encoder.encode(user.getPassword()));
        Object[] values = { user.getUsername(), user.getPassword(), user.getEmail(), boolToChar(user.isAdmin()),
                boolToChar(user.isDisabled()), user.getPermissions(), user.getId() };
        // The insert passes only the first six values, dropping the id, and the id that doInsert
        // returns is set on the user.
        if (user.getId() == -1)
            user.setId(ejt.doInsert("INSERT INTO Users (username, password, email, admin, disabled, permissions) "
                    + "VALUES (?,?,?,?,?,?)", Arrays.copyOf(values, 6)));
        else
            ejt.update("UPDATE Users SET username=?, password=?, email=?, admin=?, disabled=?, permissions=? WHERE id=?",
                    values);
    }
}
