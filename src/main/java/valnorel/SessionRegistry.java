/*
 * Keeps the list of accounts and which one is active. The first account added becomes active, and
 * when the active account is removed, the first one left takes its place. Lookups by user or
 * account ID scan the list in insertion order through each account's registered user. clear first
 * stops each registered user's threads, then empties the list and clears the active account.
 */
package valnorel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;

/**
 * 会话注册表
 */
public class SessionRegistry {

    /**
     * Copy-on-write, and also guarded by this object's monitor in the synchronized methods.
     */
    private final List<Account> accounts = new CopyOnWriteArrayList<>();

    /**
     * 活动账户
     */
    @Getter
    private Account activeAccount = null;

    /**
     * 保护构造函数,防止直接实例化
     */
    protected SessionRegistry() {
    }

    /**
     * 账户列表的只读视图
     * @return 账户列表
     */
    public synchronized List<Account> getAccounts() {
        // A read-only view of the live list, not a copy, so later adds and removes show through
        // it.
        return Collections.unmodifiableList(accounts);
    }

    /**
     * 处于空闲状态
     * @return 状态
     */
    public synchronized AccountState getState() {
        AccountState state = AccountState.IDLE;
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Account p = accounts.get(i);
        }

        return state;
    }

    /**
     * 添加账户
     * @param account 账户
     * @return 添加结果
     */
    public synchronized boolean addAccount(Account account) {
        // Rejects null, and any account already present by equals, by returning false. Adding A,
        // then B, then A again leaves [A, B] with A active.
        if (account != null && !accounts.contains(account)) {
            // 第一个帐户成为活动帐户
            if (accounts.isEmpty()) {
                activeAccount = account;
            }
            accounts.add(account);
            return true;
        }
        return false;
    }

    /**
     * 删除帐户
     */
    public synchronized void removeAccount(Account account) {
        if (account != null && accounts.contains(account)) {
            // contains and remove match by equals, while the active check below compares identity.
            accounts.remove(account);
            // 删除的是活动帐户时,改用剩下的第一个账户,没有则为空
            if (account == activeAccount) {
                activeAccount = accounts.isEmpty() ? null : accounts.get(0);
            }
        }
    }

    /**
     *    @param activeAccount 活动账户
     */
    protected void setActiveAccount(Account activeAccount) {
        // Accepts any account, even one not in the list, and unlike the other mutators it is not
        // synchronized.
        this.activeAccount = activeAccount;
    }

    /**
     *    @param id 根据用户ID查找
     */
    public synchronized Account findAccountByUserId(int id) {
        // Returns the first match in insertion order, or null if no account has this user ID.
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Account p = accounts.get(i);
            if (p.getRegisteredUser().getUserId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     *    @param id 根据用户ID查找
     * @return 注册用户
     */
    public synchronized RegisteredUser findInfoByUserId(int id) {
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Account p = accounts.get(i);
            if (p.getRegisteredUser().getUserId() == id) {
                return p.getRegisteredUser();
            }
        }
        return null;
    }

    /**
     *    @param id 根据用户ID查找
     * @return 是否存在
     */
    public synchronized boolean hasUserId(int id) {
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            if (accounts.get(i).getRegisteredUser().getUserId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     *    @param id 根据账户ID查找
     * @return 注册用户
     */
    public synchronized RegisteredUser findInfoByAccountId(int id) {
        // Matches the registered user's account ID rather than its user ID.
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            Account p = accounts.get(i);
            if (p.getRegisteredUser().getAccountId() == id) {
                return p.getRegisteredUser();
            }
        }
        return null;
    }

    /**
     * 清除所有帐户
     */
    public synchronized void clear() {
        // Runs the release while the accounts are still in the list to be walked.
        releaseAll();
        accounts.clear();
        activeAccount = null;
    }

    /**
     * 释放所有提供程序
     */
    private synchronized void releaseAll() {
        int size = accounts.size();
        for (int i = 0; i < size; i++) {
            // Skips accounts without a registered user; for the rest, it clears the init thread
            // before stopping the register thread.
            RegisteredUser p = accounts.get(i).getRegisteredUser();
            if (p != null) {
                p.clearInitThread();
                p.stopRegisterThread();
            }
        }
    }
}
