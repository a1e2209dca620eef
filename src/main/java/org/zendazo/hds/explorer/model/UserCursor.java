/*
 * Writes User objects into an ObjectBox store and turns the three Set<String> properties into
 * single database strings with StringCollectionConverter on the way. put sends the twelve non-id
 * properties in three ordered collect calls: the PUT_FLAG_FIRST call opens the record, a middle
 * call adds more strings, and the PUT_FLAG_COMPLETE call finishes it under entity.id and returns
 * the stored id. Property ids are cached from User_, and Factory builds a cursor per native
 * handle.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

import java.util.Set;

import org.zendazo.hds.explorer.model.converters.StringCollectionConverter;

/**
 * Cursor class for {@link User}. Implements active entity methods such as put.
 *
 * <p>Note that this class is only available to internal implementations.
 */
public final class UserCursor extends Cursor<User> {
    private final static User_.UserIdGetter ID_GETTER =
            User_.__ID_GETTER;

    /**
     * Ids from User_ sent beside each value in put; for example __ID_code is 2 and
     * __ID_canSyncDownloads is 13.
     */
    private final static int __ID_code = User_.code.id;
    private final static int __ID_firstName = User_.firstName.id;
    private final static int __ID_lastName = User_.lastName.id;
    private final static int __ID_fullName = User_.fullName.id;
    private final static int __ID_username = User_.username.id;
    private final static int __ID_password = User_.password.id;
    private final static int __ID_email = User_.email.id;
    private final static int __ID_modules = User_.modules.id;
    private final static int __ID_selectedModules = User_.selectedModules.id;
    private final static int __ID_selectedModulesText = User_.selectedModulesText.id;
    private final static int __ID_assignedAreas = User_.assignedAreas.id;
    private final static int __ID_canSyncDownloads = User_.canSyncDownloads.id;

    /**
     * Each cursor holds its own converter for each set property, and put uses them only for sets
     * that are not null.
     */
    private final StringCollectionConverter modulesConverter = new StringCollectionConverter();
    private final StringCollectionConverter selectedModulesConverter = new StringCollectionConverter();
    private final StringCollectionConverter assignedAreasConverter = new StringCollectionConverter();

    public UserCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, User_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(User entity) {
        return ID_GETTER.getId(entity);
    }

    /**
     * Puts an object into its box.
     *
     * @return The ID of the object within its box.
     */
    @Override
    public long put(User entity) {
        String code = entity.code;
        int __id1 = code != null ? __ID_code : 0;
        String firstName = entity.firstName;
        int __id2 = firstName != null ? __ID_firstName : 0;
        String lastName = entity.lastName;
        int __id3 = lastName != null ? __ID_lastName : 0;
        String fullName = entity.fullName;
        int __id4 = fullName != null ? __ID_fullName : 0;

        // Opens the record with the first four strings; the object id waits for the completing
        // call.
        collect400000(cursor, 0, PUT_FLAG_FIRST,
                __id1, code, __id2, firstName, __id3, lastName, __id4, fullName);

        String username = entity.username;
        int __id5 = username != null ? __ID_username : 0;
        String password = entity.password;
        int __id6 = password != null ? __ID_password : 0;
        String email = entity.email;
        int __id7 = email != null ? __ID_email : 0;
        Set<String> modules = entity.modules;
        // The set is tested for null before any conversion, so a null set is sent as id 0 with a
        // null value and the converter never sees it.
        int __id8 = modules != null ? __ID_modules : 0;

        // Flag 0 adds this middle chunk to the open record, with modules already converted to a
        // string.
        collect400000(cursor, 0, 0,
                __id5, username, __id6, password, __id7, email, __id8, __id8 != 0 ? modulesConverter.convertToDatabaseValue(modules) : null);

        // selectedModules is read through getSelectedModules() while the other fields are read
        // directly, so whatever that method returns is what gets stored.
        Set<String> selectedModules = entity.getSelectedModules();
        int __id9 = selectedModules != null ? __ID_selectedModules : 0;
        String selectedModulesText = entity.selectedModulesText;
        int __id10 = selectedModulesText != null ? __ID_selectedModulesText : 0;
        Set<String> assignedAreas = entity.assignedAreas;
        int __id11 = assignedAreas != null ? __ID_assignedAreas : 0;

        // Carries three strings, an unused slot passed as id 0 with null, and canSyncDownloads as
        // 1 or 0 in the first numeric slot. Its id is always passed because a boolean cannot be
        // null, so false is stored as 0 rather than left out. The other numeric slots get id 0. An
        // entity.id of 0 lets the store assign a new id, which is returned.
        long __assignedId = collect313311(cursor, entity.id, PUT_FLAG_COMPLETE,
                __id9, __id9 != 0 ? selectedModulesConverter.convertToDatabaseValue(selectedModules) : null, __id10, selectedModulesText, __id11, __id11 != 0 ? assignedAreasConverter.convertToDatabaseValue(assignedAreas) : null, 0, null,
                __ID_canSyncDownloads, entity.canSyncDownloads ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The returned id is written back so the next put of this User updates the same record.
        entity.id = __assignedId;
        return __assignedId;
    }

    /**
     * Returned by User_.getCursorFactory so the store can create UserCursor instances.
     */
    static final class Factory implements CursorFactory<User> {
        @Override
        public Cursor<User> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new UserCursor(tx, cursor, boxStore);
        }
    }
}
