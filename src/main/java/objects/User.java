package objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in account and its delivery addresses; saved in the file "User".
 * The password is kept exactly as given.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private int userId;
    private String username;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String mobilePhone;
    private String phone;
    /**
     * An int, not a boolean, because it holds 0, 1 or 2.
     */
    private int isEmployee;
    /**
     * Never null, because setAddresses swaps a null list for an empty one.
     */
    private ArrayList<Address> addresses = new ArrayList<>();

    public User(int userId, String username, String password, String firstName, String lastName,
                String email, String mobilePhone, String phone) {
        this.userId = userId;
        this.username = username;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.mobilePhone = mobilePhone;
        this.phone = phone;
    }

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirst_name() {
        return firstName;
    }

    public String getLast_name() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile_phone() {
        return mobilePhone;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * The "flags" of the log-in reply: 0 a customer, 1 and 2 staff (table and room numbers).
     */
    public int getIsEmployee() {
        return isEmployee;
    }

    public void setIsEmployee(int isEmployee) {
        this.isEmployee = isEmployee;
    }

    /**
     * Returns the live list: changes made through it, or through addAddress, updateAddress and
     * removeAddress, are seen by everyone holding it.
     */
    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Keeps the given list by reference; null is replaced by an empty list.
     */
    public void setAddresses(ArrayList<Address> addresses) {
        this.addresses = addresses == null ? new ArrayList<Address>() : addresses;
    }

    public void addAddress(Address address) {
        // Adds even when the id is already present, so duplicate ids are possible.
        addresses.add(address);
    }

    /**
     * Replaces the address with the same id; does nothing when there is none.
     */
    public void updateAddress(Address address) {
        // Stops at the first match, so only one of several addresses with the same id is replaced.
        for (int i = 0; i < addresses.size(); i++) {
            if (addresses.get(i).getId() == address.getId()) {
                addresses.set(i, address);
                return;
            }
        }
    }

    public void removeAddress(int addressId) {
        // Walks backwards so that removing an entry does not skip the next one; every address with
        // this id is removed.
        for (int i = addresses.size() - 1; i >= 0; i--) {
            if (addresses.get(i).getId() == addressId) {
                addresses.remove(i);
            }
        }
    }

    /**
     * Returns null when no address has this id.
     */
    public Address findAddressById(int addressId) {
        // Returns the first match when several addresses share the id.
        for (Address address : addresses) {
            if (address.getId() == addressId) {
                return address;
            }
        }
        return null;
    }
}
