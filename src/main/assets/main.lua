-- The builtin Lua program. Java calls in through _G[0](target, event, ...) and Lua calls Java
-- through _G[-1](target, part, command, ...). An update copy at APP_UPDATE_DIR/main.lua replaces it.
local J = _G[-1]

App, Ui, UiContainer, UiWebView, UiAds, Service, Server, Log, Browser = {}, {}, {}, {}, {}, {}, {}, {}, {}

-- Runs the handler of that name when there is one; a target that is a function (Timer) gets the
-- event itself.
_G[0] = function(target, event, ...)
    local t = _G[target]
    if type(t) == "function" then
        return t(event, ...)
    end
    local handler = type(t) == "table" and t[event]
    if type(handler) == "function" then
        return handler(...)
    end
end

-- One theme: each colour is {dark, light}.
Ui.Color = { {
    { "#FFECEFF1", "#FF212121" }, -- 1 primary text
    { "#FFB0BEC5", "#FF616161" }, -- 2 secondary text
    { "#FF121212", "#FFFAFAFA" }, -- 3 window
    { "#FF1E1E1E", "#FFE0E0E0" }, -- 4 bars, header and footer
    { "#FF263238", "#FFFFFFFF" }, -- 5 item
    { "#FF37474F", "#FFCFD8DC" }, -- 6 pressed
    { "#FF2979FF", "#FF2979FF" }, -- 7 focus border
    { "#FF1565C0", "#FFBBDEFB" }, -- 8 selected
} }
Ui.Radius = { 8 }
-- border size << 16 | border colour << 8 | fill colour
Ui.StyleValue = { 3, 4, 5, 6, 2 * 65536 + 7 * 256 + 5, 8 }
-- normal << 24 | pressed << 16 | focused << 8 | selected; 1 window, 2 status bar and header,
-- 3 navigation bar and footer, 4 item, 5 sub item
local function style(normal, pressed, focused, selected)
    return normal * 16777216 + pressed * 65536 + focused * 256 + selected
end
Ui.Style = { style(1, 0, 0, 0), style(2, 0, 0, 0), style(2, 0, 0, 0), style(3, 4, 5, 6), style(3, 4, 5, 6) }

function Ui.load_ui_nconfig()
    return { theme_idx = 1, theme_mode = 1, zoom = 100, font_size = 14 }
end

local layouts_dim_cache = {}

function Ui.load_layouts_dim_cache(key)
    return layouts_dim_cache[key]
end

function Ui.save_layouts_dim_cache(key, cache)
    layouts_dim_cache[key] = cache
end

function Ui.on_create(intent)
    local app = J("JApp", "JApp", "app")
    local pm = app.getPackageManager()
    local name = pm.getApplicationLabel(app.getApplicationInfo())
    if type(name) ~= "string" then
        name = name.toString()
    end
    J("JUi", "JUiContainer", "create", 1, { layout = 4 })
    J("JUi", "JUiContainer", "header_add", 1, { _instance_id = 1, _layout_type = 1, _present_flags = 1, _text_top = name })
end

-- No body items: nothing to add.
function UiContainer.on_next(id, direction)
    return {}, -1, -1, 0
end

function UiContainer.on_close(id)
    J("JUi", "JUiContainer", "close", id)
end

function Log.close()
    J("JUi", "JUiLog", "close")
end

function UiWebView.close()
    J("JUi", "JUiWebView", "close")
end
